// Stand-in for the monitoring agent's main class (the maker's agent is not to be had): it carries
// only the version constant that the instrumentor reads from a merged or shipped agent.
package com.dynatrace.android.agent;

public final class Dynatrace
{
    public static final String VERSION = "7.2.4.1262";
}
