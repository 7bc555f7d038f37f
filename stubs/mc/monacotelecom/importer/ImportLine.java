// Stand-in for the importer framework's ImportLine (outside code that no registry serves):
// one row of an import, with the nodes made from it, or its error.
package mc.monacotelecom.importer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.Data;
import org.slf4j.event.Level;

@Data
public class ImportLine {

    private List nodes = new ArrayList<>();
    private Set<Long> excludedIds = new HashSet<>();
    private ActionType actionType = ActionType.PERSIST;
    private AtomicInteger saveDepth = new AtomicInteger();
    private Level severity = Level.INFO;
    private String group;
    private Integer indexInGroup;
    private String message;

    ImportLine withoutNodes() {
        ImportLine copy = new ImportLine();
        copy.setExcludedIds(excludedIds);
        copy.setActionType(actionType);
        copy.setSaveDepth(saveDepth);
        copy.setSeverity(severity);
        copy.setGroup(group);
        copy.setIndexInGroup(indexInGroup);
        copy.setMessage(message);
        return copy;
    }
}
