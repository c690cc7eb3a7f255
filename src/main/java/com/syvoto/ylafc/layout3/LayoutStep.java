/*
 * One layout stage, called with a parent context and shared state.
 */
package com.syvoto.ylafc.layout3;

interface LayoutStep
{
	void layout(LayoutContext parent, LayoutContext2 state);
}
