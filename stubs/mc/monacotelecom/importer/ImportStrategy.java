// Stand-in for the importer framework's ImportStrategy (outside code that no registry serves):
// reads an input as text, one row a line, and holds the lines an importer makes of the rows and
// the processors each line is handed to.
package mc.monacotelecom.importer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import lombok.AccessLevel;
import lombok.Getter;

@Getter
public class ImportStrategy<T, S extends ImportLine> {

    public enum PostProcessCondition {
        ON_EACH_LINE, ON_ALL_LINES
    }

    private final Class<T> nodeType;
    private final Class<S> lineType;
    private final PostProcessCondition postProcessCondition;
    private final List<Consumer<ImportLine>> lineProcessors = new ArrayList<>();
    private final List<S> results = new ArrayList<>();
    private String fileName;
    @Getter(AccessLevel.NONE)
    private Iterator<String> rows = Collections.emptyIterator();
    @Getter(AccessLevel.NONE)
    private boolean aborted;

    public ImportStrategy(Class<T> nodeType, Class<S> lineType, PostProcessCondition postProcessCondition) {
        this.nodeType = nodeType;
        this.lineType = lineType;
        this.postProcessCondition = postProcessCondition;
    }

    /**
     * Starts a new run over the given input: the rows are read lazily, and the results and line
     * processors of the previous run are dropped.
     */
    public void reinitialize(InputStream inputStream, String fileName, ImportParameters importParameters) {
        this.fileName = fileName;
        this.rows = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8)).lines().iterator();
        this.aborted = false;
        results.clear();
        lineProcessors.clear();
    }

    public boolean hasNext() {
        return !aborted && rows.hasNext();
    }

    public String next() {
        return rows.next();
    }

    public void abort() {
        aborted = true;
    }
}
