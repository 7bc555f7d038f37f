/*
 * Static helpers for building JPA specifications; addSpecification lets a caller build a filter
 * step by step, starting from null and and-ing each criterion.
 */
package mc.monacotelecom.inventory.common;

import org.springframework.data.jpa.domain.Specification;

public final class CommonFunctions {

    /**
     * Private so that this class, which has only static members, is never instantiated.
     */
    private CommonFunctions() {
    }

    /**
     * Ands the two specifications; a null specification stands for no filter yet.
     */
    public static <T> Specification<T> addSpecification(Specification<T> specification, Specification<T> other) {
        return specification == null ? Specification.where(other) : specification.and(other);
    }
}
