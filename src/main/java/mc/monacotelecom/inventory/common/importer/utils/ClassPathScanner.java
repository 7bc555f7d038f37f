/*
 * Scans the classpath under one base package for class files whose short name equals a given name,
 * and loads each match. Several classes can match when they sit in different subpackages. Each
 * call builds a new Spring scanning provider, and the package is the only state kept between
 * calls.
 */
package mc.monacotelecom.inventory.common.importer.utils;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.util.ClassUtils;

/**
 * Finds the classes under a base package by their simple name.
 */
public class ClassPathScanner {

    private final String basePackage;

    public ClassPathScanner(String basePackage) {
        this.basePackage = basePackage;
    }

    public Class<?>[] findBySimpleName(String simpleName) {
        // Passing false turns off Spring's default stereotype filters, so the name filter alone
        // decides which classes are candidates.
        ClassPathScanningCandidateComponentProvider provider = new ClassPathScanningCandidateComponentProvider(false);
        // getShortName turns a.b.SimCard into SimCard; a nested class comes back as Outer.Inner,
        // so it matches only that dotted form.
        provider.addIncludeFilter((reader, factory) -> ClassUtils.getShortName(reader.getClassMetadata().getClassName()).equals(simpleName));
        return provider.findCandidateComponents(basePackage).stream()
                .map(BeanDefinition::getBeanClassName)
                .map(name -> ClassUtils.resolveClassName(name, ClassPathScanner.class.getClassLoader()))
                .toArray(Class<?>[]::new);
    }
}
