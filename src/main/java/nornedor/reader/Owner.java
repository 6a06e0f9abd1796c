/*
 * Three shared Owner instances hold no fields, so they differ only by identity.
 */
package nornedor.reader;

public final class Owner {
    public static final Owner ADMIN = new Owner();
    public static final Owner USER = new Owner();
    public static final Owner GUEST = new Owner();
}
