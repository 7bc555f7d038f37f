// Stand-in for the importer framework's AbstractImporter (outside code that no registry serves):
// runs the rows of a strategy through the subclass's toNodes, one line a row.
package mc.monacotelecom.importer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import mc.monacotelecom.importer.generic.ImportTag;
import org.slf4j.event.Level;

public abstract class AbstractImporter<T, S extends ImportLine> implements Importer<T, S> {

    private final List<ImportTag> importTags;

    protected AbstractImporter(ImportTag[] importTags) {
        this.importTags = List.of(importTags);
    }

    /**
     * Turns one row into its nodes; an exception makes the row an ERROR line with its message.
     */
    protected abstract Collection<T> toNodes(String row);

    @Override
    public void process(ImportStrategy<T, S> strategy) {
        int index = 0;
        while (strategy.hasNext()) {
            S line = newLine();
            line.setGroup(strategy.getFileName());
            line.setIndexInGroup(++index);
            try {
                line.setNodes(new ArrayList<>(toNodes(strategy.next())));
            } catch (RuntimeException e) {
                line.setSeverity(Level.ERROR);
                line.setMessage(String.valueOf(e.getMessage()));
            }
            strategy.getResults().add(line);
            strategy.getLineProcessors().forEach(processor -> processor.accept(line));
        }
    }

    private S newLine() {
        try {
            return getLineType().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public List<ImportTag> getImportTags() {
        return importTags;
    }

    @Override
    public boolean isMatching(List<? extends ImportTag> tags) {
        return tags.stream().anyMatch(importTags::contains);
    }
}
