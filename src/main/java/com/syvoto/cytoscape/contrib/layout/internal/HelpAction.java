package com.syvoto.cytoscape.contrib.layout.internal;

import java.awt.event.ActionEvent;

import org.cytoscape.application.swing.AbstractCyAction;
import org.cytoscape.util.swing.OpenBrowser;

/** Opens the product page in a browser. */
class HelpAction extends AbstractCyAction {
    final OpenBrowser openBrowser;
    final String href;

    /**
     * Creates a new help action that directs users to the product's landing page.
     * @param locator The service locator to use to find the {@link OpenBrowser} instance.
     */
    HelpAction(final ServiceLocator locator) {
        // The menu title is the name field of the registered HelpLink.
        super(locator.getService(HelpLink.class).name);
        openBrowser = locator.getService(OpenBrowser.class);
        // The URL is built once here. A HelpLink registered later does not change it.
        href = buildUrl(locator.getService(HelpLink.class).campaignId);
        setPreferredMenu("Apps");
    }

    @Override
    public void actionPerformed(final ActionEvent event) {
        openBrowser.openURL(href);
    }

    private static String buildUrl(final String campaignId) {
        StringBuilder builder = new StringBuilder();
        builder.append("https://www.layout-vendor.example/products/layout-algorithms-for-cytoscape?");
        // With campaign id "x1", this part reads "utm_source=ylafc-x1". The id is appended
        // unchanged.
        builder.append("utm_source=ylafc-").append(campaignId);
        builder.append("&utm_medium=banner&utm_content=help&utm_campaign=ylafc-XMktg");
        return builder.toString();
    }
}
