// Stand-in for the host (Jira): the avatar service.
package host;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The addresses of the users' and projects' avatar images, under the host's base URL, as Jira
 * names them ({@code /secure/useravatar?ownerId=<user key>}, {@code /secure/projectavatar?pid=<id>});
 * the stand-in keeps no avatars of its own, so each is the default avatar of its owner.
 */
public class HostAvatars implements AvatarService {
    private final ApplicationProperties applicationProperties;

    public HostAvatars(ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }

    @Override
    public URI getAvatarAbsoluteURL(ApplicationUser remoteUser, ApplicationUser avatarUser, Avatar.Size size) {
        return URI.create(baseUrl() + "/secure/useravatar?size=" + name(size)
                + (avatarUser == null ? "" : "&ownerId=" + URLEncoder.encode(avatarUser.getKey(), StandardCharsets.UTF_8)));
    }

    @Override
    public URI getProjectAvatarAbsoluteURL(Project project, Avatar.Size size) {
        return URI.create(baseUrl() + "/secure/projectavatar?size=" + name(size) + "&pid=" + project.getId());
    }

    private String baseUrl() {
        return applicationProperties.getString(HostApplicationProperties.BASE_URL);
    }

    private static String name(Avatar.Size size) {
        return size.name().toLowerCase(Locale.ROOT);
    }
}
