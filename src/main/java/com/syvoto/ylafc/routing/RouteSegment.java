/*
 * Holds one routing segment: its node, and an index and left-or-right kind fixed at construction.
 * It also holds links to the previous and next segment, the list of nodes it covers, and mutable
 * integer slots for level, order, position, mark and width. Several methods are aliases: index for
 * getIndex, assign for link and endpoints for nodes. getCost and the three coordinate setters all
 * read or write the single pos field.
 */
package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;

class RouteSegment {
    public static final short TYPE_LEFT = 0;
    public static final short TYPE_RIGHT = 1;
    private final Node node;
    private Node head;
    private final int index;
    /**
     * kind is stored as given. TYPE_LEFT (0) and TYPE_RIGHT (1) are the values the predicates
     * test, and any other value makes both isLeft and isRight false.
     */
    private final short kind;
    private RouteSegment prev;
    private RouteSegment next;
    private final NodeList<Node> nodes;
    private int level;
    private int order;
    private int pos;
    private int mark;
    private int width;

    public RouteSegment(Node node, int index, short kind) {
        this.node = node;
        this.index = index;
        this.kind = kind;
        this.nodes = new NodeList();
    }

    public final void addNode(Node q) {
        this.nodes().add(q);
    }

    public final Node getHead() {
        return this.head;
    }

    public final void setHead(Node q) {
        this.head = q;
    }

    public final Node getNode() {
        return this.node;
    }

    public final int getIndex() {
        return this.index;
    }

    public final int index() {
        return getIndex();
    }

    public final short getKind() {
        return this.kind;
    }

    public final boolean isRight() {
        return this.kind == 1;
    }

    public final boolean isLeft() {
        return this.kind == 0;
    }

    /**
     * prev and next have private setters, so link and assign are the only way other classes change
     * them, and both are set on every call.
     */
    public final void link(RouteSegment n1, RouteSegment n2) {
        this.setPrev(n1);
        this.setNext(n2);
    }

    /** Same as {@link #link(RouteSegment, RouteSegment)}. */
    public final void assign(RouteSegment n1, RouteSegment n2) {
        link(n1, n2);
    }

    public final RouteSegment getPrev() {
        return this.prev;
    }

    private void setPrev(RouteSegment n1) {
        this.prev = n1;
    }

    public final RouteSegment getNext() {
        return this.next;
    }

    private void setNext(RouteSegment n1) {
        this.next = n1;
    }

    /**
     * getFirst and getLast read the ends of the node list that addNode fills.
     */
    public final Node getFirst() {
        return this.nodes().first();
    }

    public final Node getLast() {
        return this.nodes().last();
    }

    public final NodeList<Node> nodes() {
        return this.nodes;
    }

    /** Same as {@link #nodes()}: the nodes from the one end of the segment to the other. */
    public final NodeList<Node> endpoints() {
        return nodes();
    }

    public final int getLevel() {
        return this.level;
    }

    public final void setLevel(int l) {
        this.level = l;
    }

    @Override
    public String toString() {
       boolean debug = DebugFlags.active; StringBuilder sb = new StringBuilder();
        String delim = "";

        String text;
        // Nodes are joined with a dash and no leading separator: a, b, c gives "a-b-c", and a
        // segment with no nodes gives an empty string.
        for (Node n : this.nodes()) {
            sb.append(delim);
            sb.append(n);
            text = "-";
            if (debug) {
                return text;
            }

            delim = text;
            if (debug) {
                break;
            }
        }

        text = sb.toString();
        return text;
    }

    public final int getOrder() {
        return this.order;
    }

    public final void setOrder(int val) {
        this.order = val;
    }

    public final int getPos() {
        return this.pos;
    }

    public final void setPos(int pos) {
        this.pos = pos;
    }

    /** The coordinate of the segment on its axis; same as {@link #getPos()}. */
    public final int getCost() {
        return getPos();
    }

    public final void setCoordinate(int coordinate) {
        setPos(coordinate);
    }

    /**
     * setDegree and setDepth overwrite pos just as setCoordinate does, so a value set through any
     * of them is what getPos and getCost return.
     */
    public final void setDegree(int coordinate) {
        setPos(coordinate);
    }

    public final void setDepth(int coordinate) {
        setPos(coordinate);
    }

    public final int getMark() {
        return this.mark;
    }

    public final void setMark(int mark) {
        this.mark = mark;
    }

    public final int getWidth() {
        return this.width;
    }

    public final void setWidth(int width) {
        this.width = width;
    }

    /**
     * Returns the node count as a double; 3 nodes give 3.0.
     */
    public final double size() {
        return (double)this.nodes().size();
    }
}
