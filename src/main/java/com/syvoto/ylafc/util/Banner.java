/*
 * Entry point that prints one fixed evaluation banner line to standard output.
 */
package com.syvoto.ylafc.util;

public class Banner
{
    private Banner ()
    {}

    @SuppressWarnings ("javadoc")
    public static void main (String[] args)
    {
        System.out.println("yFiles for Java (Swing) layout 4.0 Evaluation");
    }
}
