/*
 * Indexes the boards visible to one user by id, loading them once from the agile proxy in the
 * constructor. Lookups read that snapshot. Query lookups go back to the proxy with the stored
 * user.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.util.AppUser;
import com.syverix.dataplane.util.JiraAgileProxy;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RapidViewIndex {
  private static final Logger log = LoggerFactory.getLogger(RapidViewIndex.class);
  private JiraAgileProxy agileProxy;
  private AppUser user;
  private Map<Long, NamedItem> rapidViews;

  public RapidViewIndex(JiraAgileProxy agileProxy, AppUser user) {
    this.agileProxy = agileProxy;
    this.user = user;

    rapidViews = new HashMap<>();
    for (NamedItem rapidView : agileProxy.getRapidViews(user))
      rapidViews.put(rapidView.getId(), rapidView);
  }
  /**
   * Returns null either when the text is not a number, which is also logged, or when no board has
   * that id.
   */
  public NamedItem findRapidView(String idString) {
    try{
      long id = Long.parseLong(idString);
      return rapidViews.get(id);

    } catch (NumberFormatException e){
      log.error("Could not parse board id {}", idString);
      return null;
    }
  }
  public String getQueryForRapidView(NamedItem rv) {
    return agileProxy.getQueryForRapidView(user, rv.getRapidView());
  }
}
