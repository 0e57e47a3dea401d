package com.syverix.dataplane;

/**
 * A replacement rule of a query transformer: the argument of a [NAME:argument] token is matched against
 * the pattern and rewritten with the replacement ($1, $2 ... refer to the pattern's groups).
 * The result of a literal mapping is used as it stands; otherwise tokens within it are substituted in turn.
 */
public class FunctionMapping
{
    private final String pattern;
    private final String replacement;
    private final boolean literal;

    public FunctionMapping(String pattern, String replacement, boolean literal)
    {
        this.pattern = pattern;
        this.replacement = replacement;
        this.literal = literal;
    }

    public FunctionMapping(String pattern, String replacement)
    {
        this(pattern, replacement, false);
    }

    public String getPattern()
    {
        return pattern;
    }

    public String getReplacement()
    {
        return replacement;
    }

    public boolean isLiteral()
    {
        return literal;
    }
}
