// Stand-in for the importer framework's ImporterProcessStatus (outside code that no registry
// serves): the progress of one import run, as kept per session.
package mc.monacotelecom.importer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;
import mc.monacotelecom.importer.generic.ImportTag;

@Getter
@ToString
@Builder(toBuilder = true)
public class ImporterProcessStatus {

    public enum ImportStatus {
        STARTED, COMPLETED
    }

    private long timestamp;
    private SortedSet<String> categories;
    private List<ImportTag> importTags;
    @Builder.Default
    private List<ImportLine> results = new ArrayList<>();
    private Set<String> selected;
    private String filename;
    private int linesSent;
    private boolean started;
    private boolean completed;
    private boolean aborted;

    public static String getCacheId(List<? extends ImportTag> importTags) {
        return importTags.stream().map(ImportTag::name).sorted().collect(Collectors.joining("_"));
    }

    public ImporterProcessStatus withoutResultNodes() {
        return toBuilder().results(results.stream().map(ImportLine::withoutNodes).collect(Collectors.toList())).build();
    }
}
