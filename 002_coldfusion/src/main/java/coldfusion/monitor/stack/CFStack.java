package coldfusion.monitor.stack;

import java.util.Stack;

/**
 * Template frames of one request, kept while the code profiler is on.
 */
public class CFStack {

    private final Stack frames = new Stack();

    public void pushStackFrame(String templatePath, Object function, int lineNo, boolean isTemplate) {
        frames.push(new Object[] { templatePath, function, Integer.valueOf(lineNo), Boolean.valueOf(isTemplate) });
    }

    public Object popStackFrame() {
        return frames.pop();
    }

    public boolean isEmpty() {
        return frames.isEmpty();
    }
}
