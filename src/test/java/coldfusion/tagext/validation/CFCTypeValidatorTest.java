/*
 * Checks that CFCTypeValidator.validate accepts a component for a type name that matches the
 * component itself, its parent, its parent's parent or an interface it implements, and refuses
 * other names and non-component values. Comp stands in for a component page with metadata the test
 * builds by hand, and dog() puts that page inside a TemplateProxy, which is the value passed to
 * the validator.
 */
package coldfusion.tagext.validation;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.CFComponent;
import coldfusion.runtime.Struct;
import coldfusion.runtime.TemplateProxy;

import org.junit.jupiter.api.Test;

/**
 * Component-typed properties and arguments: the instance's own type, its parents and its interfaces.
 */
class CFCTypeValidatorTest {

    /**
     * A minimal CFComponent whose getMetadata returns a collection the test fills directly;
     * runPage does nothing because no page body is ever run.
     */
    static class Comp extends CFComponent {
        final AttributeCollection metadata = new AttributeCollection();

        public Object getMetadata() {
            return metadata;
        }

        protected Object runPage() {
            return null;
        }
    }

    private static TemplateProxy dog() {
        Comp page = new Comp();
        page.metadata.put("NAME", "zoo.Dog");
        AttributeCollection animal = new AttributeCollection();
        animal.put("NAME", "zoo.Animal");
        animal.put("EXTENDS", "zoo.Thing"); // not resolved yet: the name as written
        page.metadata.put("EXTENDS", animal);
        AttributeCollection pet = new AttributeCollection();
        pet.put("NAME", "zoo.Pet");
        page.metadata.put("IMPLEMENTS", new AttributeCollection());
        ((AttributeCollection) page.metadata.get("IMPLEMENTS")).put("zoo.Pet", pet);
        TemplateProxy proxy = new TemplateProxy();
        proxy.page = page;
        return proxy;
    }

    @Test
    void instanceOfItsTypeParentsAndInterfaces() {
        TemplateProxy dog = dog();
        // Matching ignores case ("DOG", "pet") and also accepts the unqualified last segment
        // ("Animal"). "zoo.Thing" is accepted though it appears only as a bare name under the
        // parent's EXTENDS, and "component" accepts any component.
        String[] accepted = { "zoo.Dog", "DOG", "zoo.Animal", "Animal", "zoo.Thing", "zoo.Pet", "pet", "component" };
        for (String type : accepted) {
            assertDoesNotThrow(() -> CFCTypeValidator.validate(type, dog, null, null), type);
        }
        // "other.Dog" shares the last segment but not the package, so a short name only matches
        // within the same qualified name.
        String[] refused = { "zoo.Cat", "other.Dog", "Cat" };
        for (String type : refused) {
            assertThrows(CFCTypeValidationException.class, () -> CFCTypeValidator.validate(type, dog, null, null), type);
        }
        // A Struct is not a component, so it fails even for the instance's own type name.
        assertThrows(CFCTypeValidationException.class, () -> CFCTypeValidator.validate("zoo.Dog", new Struct(), null, null));
        // A string holding the type name is not a component instance, so even "component" refuses
        // it.
        assertThrows(CFCTypeValidationException.class, () -> CFCTypeValidator.validate("component", "zoo.Dog", null, null));
    }
}
