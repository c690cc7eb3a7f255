package com.syvoto.ylafc.layout.placement;
final class NodeBounds {}
