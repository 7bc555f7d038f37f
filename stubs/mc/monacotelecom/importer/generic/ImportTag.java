// Stand-in for the importer framework's ImportTag (outside code that no registry serves):
// a named tag that importers carry and import runs are keyed by.
package mc.monacotelecom.importer.generic;

public record ImportTag(String name) {
}
