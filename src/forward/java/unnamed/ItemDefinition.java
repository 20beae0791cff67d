package unnamed;

/* forward stub, see README.txt */
public final class ItemDefinition {
}
