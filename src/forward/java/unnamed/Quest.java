package unnamed;

/* forward stub, see README.txt */
public final class Quest {
    public int number;
    public boolean active;
    public String name;
    public String description;
}
