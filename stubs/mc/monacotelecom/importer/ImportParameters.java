// Stand-in for the importer framework's ImportParameters (outside code that no registry serves):
// the named parameters of one import request.
package mc.monacotelecom.importer;

import java.util.Map;
import java.util.Optional;

public class ImportParameters {

    private final Map<String, String> parameters;

    public ImportParameters(Map<String, String> parameters) {
        this.parameters = Map.copyOf(parameters);
    }

    public Optional<String> getParameter(String name) {
        return Optional.ofNullable(parameters.get(name));
    }
}
