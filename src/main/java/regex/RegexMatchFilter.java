/*
 * Holds a Regex and a map of group indexes; matches hands the input to the expression in a single
 * call and returns that call's boolean result.
 */
package regex;

import fa.Regex;

import java.util.Map;

import matcher.InputMatcher;

import y9.Intrinsics;

public final class RegexMatchFilter implements InputMatcher {
    public final Regex regex;
    public final Map groupIndexes;

    public RegexMatchFilter(Regex expression, Map indexes) {
        Intrinsics.e(expression, "expression");
        Intrinsics.e(indexes, "indexes");
        this.regex = expression;
        this.groupIndexes = indexes;
    }

    @Override
    public boolean matches(String input) {
        Intrinsics.e(input, "input");
        return this.regex.c(input);
    }

}
