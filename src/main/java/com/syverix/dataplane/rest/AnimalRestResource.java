/*
 * Serves a JSON endpoint that returns one page of breed options matching a search term, handing
 * the search and paging to BreedOptionValidator and turning any failure into a logged HTTP 500.
 */
package com.syverix.dataplane.rest;

import com.syverix.dataplane.admin.CachedValuesConfigManager;
import com.syverix.dataplane.admin.ConfigManager;
import com.syverix.dataplane.BreedRequest;
import com.syverix.dataplane.BreedOptionValidator;
import com.syverix.dataplane.indexer.IndexerManager;
import com.syverix.dataplane.util.AppUserManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/animals")
@Consumes({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
public class AnimalRestResource extends RestResource {

    private static final Logger log = LoggerFactory.getLogger(AnimalRestResource.class);

    // Handed to the BreedOptionValidator this resource builds on each request; not read anywhere
    // else.
    private AppUserManager appUserManager;

    public AnimalRestResource(@ComponentImport I18nResolver i18nResolver, ConfigManager configManager, CachedValuesConfigManager cachedValuesConfigManager, IndexerManager indexerManager, AppUserManager appUserManager) {
        super(i18nResolver, configManager, cachedValuesConfigManager, indexerManager);
        this.appUserManager = appUserManager;
    }

    // Builds a fresh validator and an empty BreedRequest on each call, then passes the search
    // term, page and offset straight through; buildResponse from RestResource serializes whatever
    // the validator returns. Because page and offset are primitive ints, JAX-RS supplies 0 for
    // either one when the query omits it.
    @GET
    @Path("/breeds")
    @Produces(MediaType.APPLICATION_JSON)
    public Response loadSuperbarOptions(@Context HttpServletRequest req,
                                        @PathParam("id") String reportId,
                                        @QueryParam("searchTerm") java.lang.String searchTerm,
                                        @QueryParam("page") int pageNum,
                                        @QueryParam("offset") int offset) {
        try {
            return buildResponse(
                    new BreedOptionValidator(getI18nResolver(), appUserManager).fetchServerSideOptions(
                            new BreedRequest(),
                            searchTerm, pageNum, offset
                    )
            );

        } catch (Exception e) {
            // Any exception, including one thrown by buildResponse, is logged with its stack
            // trace, and the client gets a bare 500 response with no entity.
            log.error("Could not obtain dog configuration", e);
            return Response.serverError().build();
        }
    }

}
