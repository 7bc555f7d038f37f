// Stand-in for the importer framework's Importer (outside code that no registry serves):
// turns the rows a strategy reads into lines of nodes of one type.
package mc.monacotelecom.importer;

import java.util.List;

import mc.monacotelecom.importer.generic.ImportTag;

public interface Importer<T, S extends ImportLine> {

    Class<T> getNodeType();

    Class<S> getLineType();

    void process(ImportStrategy<T, S> strategy);

    List<ImportTag> getImportTags();

    boolean isMatching(List<? extends ImportTag> importTags);
}
