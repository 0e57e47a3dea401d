/*
 * Offers the agile boards visible to the searching user as selectable options, and validates a
 * submitted board id. Search filters the boards by the context pattern, sorts them and hands them
 * to the shared paginate step. Validation resolves the id through the context layout instead of
 * the agile proxy.
 */
package com.syverix.dataplane.report.config.superbar;

import com.syverix.dataplane.CommonI18nKeys;
import com.syverix.dataplane.ConfigKey;
import com.syverix.dataplane.ConfigOptionContext;
import com.syverix.dataplane.MatchingOptions;
import com.syverix.dataplane.NamedItem;
import com.syverix.dataplane.OptionProvider;
import com.syverix.dataplane.SearchContext;
import com.syverix.dataplane.report.config.ReportConfigOptionValue;
import com.syverix.dataplane.rest.transport.ServerSideSelect2OptionTransport;
import com.syverix.dataplane.util.I18nKey;
import com.syverix.dataplane.util.JiraAgileProxy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class BoardOptionsProvider extends OptionProvider<ConfigKey, ConfigOptionContext> {
    private JiraAgileProxy agileProxy;

    public BoardOptionsProvider(JiraAgileProxy agileProxy) {
        this.agileProxy = agileProxy;
    }

    @Override
    public MatchingOptions provideMatchingOptions(SearchContext<ConfigKey> context) {
        MatchingOptions result = new MatchingOptions();
        // Fetches every board for the user on each call; filtering by the search pattern happens
        // in memory below.
        List<? extends NamedItem> agileBoards = agileProxy.getRapidViews(context.getUser());
        List<NamedItem> boards = new ArrayList<>();
        for (NamedItem agileBoard : agileBoards) {
            if (matchesSearchTerm(agileBoard.getName(), context.getPattern())) {
                boards.add(agileBoard);
            }
        }

        // Sorts using NamedItem's own Comparable ordering, so the paged output keeps a stable
        // order.
        Collections.sort(boards);
        for (NamedItem board : boards) {
            result.addOption(toOptionTransport(board));
        }
        return paginate(result, context);
    }

    @Override
    public ReportConfigOptionValue validateOption(ConfigOptionContext optionContext, String boardId) {
        // Returns null when the layout does not know the board, which rejects the submitted value.
        NamedItem board = optionContext.getContext().getLayout().findRapidView(boardId);
        if (board != null) {
            return toReportOption(toOptionTransport(board));
        }
        return null;
    }

    @Override
    public I18nKey getLabelKey() {
        return CommonI18nKeys.boardsKey;
    }

    private static ServerSideSelect2OptionTransport toOptionTransport(NamedItem board) {
        // The "%b%" prefix marks the option id as a board, in the same way projects, categories
        // and filters use their own prefixes.
        return new ServerSideSelect2OptionTransport("%b%" + board.getId(), board.getName());
    }
}
