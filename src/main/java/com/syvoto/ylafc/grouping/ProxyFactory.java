/*
 * Creates connector, proxy and proxy-reference nodes and the edges between them, all through an
 * ElementRegistry that owns creation and key lookups. Connector and proxy nodes start at the size
 * from getProxySize and then receive copies of the labels of the node registered for the key,
 * growing to fit them. Edges made for a key take their attributes from the registry's group edge
 * for that key through ProxyEdges.copyAttributes.
 */
package com.syvoto.ylafc.grouping;

import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.geometry.OrientedRectangle;
import com.syvoto.ylafc.geometry.OrientedRectangles;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.geometry.SizeD;
import com.syvoto.ylafc.layout2.PortFactory;
import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph.NodeLabel;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.NodeList;

import javax.annotation.Nonnull;

public class ProxyFactory {

    /**
     * All three preset sizes are 40 by 30 and are returned as shared instances.
     */
    private static final SizeD connectorSize = new SizeD(40.0, 30.0);
    private static final SizeD proxyReferenceSize = new SizeD(40.0, 30.0);
    private static final SizeD proxySize = new SizeD(40.0, 30.0);
    /**
     * Adds 5 on each side around the largest label when a proxy is sized to fit its labels.
     */
    private static final InsetsD labelInsets = InsetsD.ofSides(5, 5, 5, 5);

    public ProxyFactory() {
    }

    /**
     * direction true gives fromNode->toNode and false gives toNode->fromNode; in both cases the
     * attributes come from groupForKey(key).
     */
    public Edge createEdge(ElementRegistry registry, Node fromNode, Node toNode, Object key, boolean direction) {
        Edge target;
        if (direction)
            target = registry.createEdge(fromNode, toNode, key);
        else
            target = registry.createEdge(toNode, fromNode, key);
        Edge e = target;
        Edge group = registry.groupForKey(key);
        ProxyEdges.copyAttributes(group, e, registry);
        return e;
    }

    public Node createConnector(ElementRegistry registry, NodeList<Object> nodeList, Object key) {
        // Unlike createProxy, the connector node is registered with a null key, but it still
        // copies labels from the key's node.
        Node proxy = registry.createNode(null);
        SizeD si = getProxySize(registry, key, NodeKind.CONNECTOR);
        proxy.getBounds().setSize(si.width, si.height);
        layoutChildren(registry.nodeForKey(key), proxy, registry, true);
        return proxy;
    }

    public Node createProxyReference(ElementRegistry registry, Object key) {
        // A proxy reference gets only its preset size and no labels.
        Node proxy = registry.createNode(null);
        SizeD si = getProxySize(registry, key, NodeKind.PROXY_REFERENCE);
        proxy.getBounds().setSize(si.width, si.height);
        return proxy;
    }

    public Node createProxy(ElementRegistry registry, Object key) {
        Node proxy = registry.createNode(key);
        SizeD si = getProxySize(registry, key, NodeKind.PROXY);
        proxy.getBounds().setSize(si.width, si.height);
        layoutChildren(registry.nodeForKey(key), proxy, registry, true);
        return proxy;
    }

    public Edge createEdgeToProxy(ElementRegistry registry, Node proxy, Node node, Object key) {
        // Edge direction follows the original node, taken from findNode with nodeForKey as
        // fallback: if it has outgoing edges the edge runs node->proxy, otherwise proxy->node.
        Node onode = registry.findNode(key);
        if (onode == null)
            onode = registry.nodeForKey(key);
        int l = onode.getOutDegree();
        if (l > 0) {
            return registry.createEdge(node, proxy, null);
        } else {
            return registry.createEdge(proxy, node, null);
        }
    }

    public Edge createEdgeBetween(ElementRegistry registry, Node proxyFrom, Node proxyTo, Object node, Object group) {

        Edge original = registry.findGroup(node);
        if (original == null)
            original = registry.groupForKey(node);

        // The copy keeps proxyFrom->proxyTo only when the original group edge's target is proxyTo
        // itself; otherwise the ends are swapped.
        Node originalEnd = original.getTarget();
        Edge copy;
        if (originalEnd == proxyTo) {
            copy = registry.createEdge(proxyFrom, proxyTo, node);
        } else {
            // to be sure the edge direction is always from original to target
            copy = registry.createEdge(proxyTo, proxyFrom, node);
        }

        ProxyEdges.copyAttributes(original, copy, registry);
        return copy;
    }

    /**
     * Returns the size
     * @param element Can be null.
     * @param kind The role of the node to be created which should get the returned size
     * @return The size to use.
     */
    protected
    @Nonnull
    SizeD getProxySize(ElementRegistry registry, Object element, @Nonnull NodeKind kind) {
        // Any other NodeKind falls through to a new 30 by 30 size.
        if(kind == NodeKind.CONNECTOR) {
            return connectorSize;
        } else if(kind == NodeKind.PROXY_REFERENCE) {
            return proxyReferenceSize;
        } else if(kind == NodeKind.PROXY) {
            return proxySize;
        }

        return new SizeD(30.0, 30.0);
    }

    /**
     * Grows target so that its largest label fits within the insets, without ever shrinking it,
     * then copies each label onto target centred on the target. For example, a 40x30 node whose
     * labels measure at most 50 wide and 12 high becomes 60x30.
     */
    static void layoutChildren(Node source, Node target, ElementRegistry registry, boolean resizeProxy) {
        NodeLabel labels[] = CollectionUtils.toArray(NodeLabel.class, source.getLabels());
        // With no labels the node is neither resized nor given labels.
        if (labels.length == 0)
            return;
        if (resizeProxy) {
            double height = 0.0D;
            double width = 0.0D;
            {
                int i = 0;
                do {
                    if (i >= labels.length)
                        break;
                    // Uses the axis-aligned bounds of each layout box, so rotated labels are
                    // measured by their full extent.
                    Rectangle r = OrientedRectangles.bounds(labels[i].getLayoutBox());
                    height = Math.max(height, r.height);
                    width = Math.max(width, r.width);
                    i++;
                } while (true);
            }
            SizeD nodeSize = new SizeD(target.getBounds().getWidth(), target.getBounds().getHeight());
            nodeSize = new SizeD(Math.max(nodeSize.width, width + labelInsets.left + labelInsets.right),
                    Math.max(nodeSize.height, height + labelInsets.bottom + labelInsets.top));
            target.getBounds().setSize(nodeSize.width, nodeSize.height);
        }
        // Read after resizing, so the labels are centred on the final size.
        BoundsRect rx = target.getBounds();
        for (int i = 0; i < labels.length; i++) {
            NodeLabel np = copyPort(labels[i], target, registry);
            // Each new box keeps the source label's size and orientation but is moved to the
            // target's centre.
            OrientedRectangle r = new OrientedRectangle(labels[i].getLayoutBox());
            r.setCenter(rx.getX() + rx.getWidth() * 0.5D, rx.getY() + rx.getHeight() * 0.5D);
            np.setLayoutBox(r);
        }

    }

    static NodeLabel copyPort(NodeLabel p, Node target, ElementRegistry registry) {
        NodeLabel np = PortFactory.addLabel(target, p.getLayoutBox(), p);
        EdgeData data = registry.getEdgeData(p);
        // Copied EdgeData is wrapped in a new EdgeData, so the two labels never share one
        // instance.
        if (data != null)
            registry.setEdgeData(np, new EdgeData(data));
        return np;
    }
}
