package com.renreria.inkingengine.sdk;

import java.util.Comparator;

public class ToolSet$DynamicsConfigComparator implements Comparator<ToolSet$DynamicsConfig>
{
    @Override
    public int compare(ToolSet$DynamicsConfig lhs, ToolSet$DynamicsConfig rhs)
    {
        // Orders by ascending identifier. For example, 3 sorts before 7 because 3 - 7 = -4.
        return lhs.getIdentifier() - rhs.getIdentifier();
    }
}
