// Stand-in for the IronSource SDK's placement (com.ironsource.mediationsdk.model.Placement): its name.
package com.ironsource.mediationsdk.model;

public class Placement
{
    private final String name;

    public Placement(String name) { this.name = name; }

    @Override
    public String toString() { return "placement name: " + name; }
}
