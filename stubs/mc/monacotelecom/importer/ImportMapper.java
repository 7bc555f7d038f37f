// Stand-in for the importer framework's ImportMapper (outside code that no registry serves):
// only its line type, for importers whose lines are mapped onto any strategy of their node type.
package mc.monacotelecom.importer;

public interface ImportMapper {

    class MappedLine extends ImportLine {
    }
}
