/*
 * Immutable value holder; HelpAction uses name as its action name and puts campaignId into the
 * help URL query.
 */
package com.syvoto.cytoscape.contrib.layout.internal;

final class HelpLink {
    final String name;
    final String description;
    final String campaignId;

    HelpLink(final String name,
             final String description,
             final String campaignId) {
        this.name = name;
        this.description = description;
        this.campaignId = campaignId;
    }
}
