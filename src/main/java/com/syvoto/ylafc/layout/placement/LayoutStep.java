package com.syvoto.ylafc.layout.placement;
public interface LayoutStep {}
