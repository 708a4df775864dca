package s4;

import chain.Chain;
import chain.Interceptor;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the added sources as an interceptor chain, first added first: each source decides whether
 * to call the ones after it.
 */
public class SourceChain {
    private final List<Interceptor> sources = new ArrayList<>();

    public SourceChain addSource(Interceptor source) {
        sources.add(source);
        return this;
    }

    public Object load(Object args) {
        return new Link(0).proceed(args);
    }

    private final class Link implements Chain {
        private final int index;

        Link(int index) {
            this.index = index;
        }

        @Override
        public Object proceed(Object args) {
            if (index >= sources.size()) {
                return null;
            }
            return sources.get(index).load(new Link(index + 1), args);
        }
    }
}
