// Stand-in for the importer framework's ActionType (outside code that no registry serves):
// what an import line asks the persist stage to do with its nodes.
package mc.monacotelecom.importer;

public enum ActionType {
    PERSIST, SAVE, UPDATE, DELETE
}
