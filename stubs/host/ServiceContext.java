package host;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * Stand-in for the host's Android context. The platform code asks for its system services under
 * hidden names that stay undecoded, so a plain context answers null; this one answers every name
 * with the one service it was made with.
 */
public class ServiceContext extends ContextWrapper {
    private final Object service;

    public ServiceContext(final Context base, final Object service) {
        super(base);
        this.service = service;
    }

    @Override
    public Object getSystemService(final String name) {
        return service;
    }
}
