package render.attribute;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g3d.Attribute;

/**
 * Holds four colors that are compared and hashed by their packed int bits.
 */
public class ColorMaskAttribute extends Attribute {
    /**
     * The ID reference of this attribute type
     */
    public final static long typeId = register("colorMask");

    /**
     * Allocates then returns a new instance of the ColorMaskAttribute class.
     */
    public static ColorMaskAttribute create(Color firstColor, Color secondColor, Color thirdColor, Color fourthColor) {
        // Each color passed in is copied into this instance's own Color fields, so later changes
        // to the caller's colors do not affect it.
        return new ColorMaskAttribute(firstColor, secondColor, thirdColor, fourthColor);
    }

    /**
     * These fields are final and always copied into, never reassigned, so equality and hashing
     * read from them.
     */
    public final Color firstColor = new Color(), secondColor = new Color(), thirdColor = new Color(), fourthColor = new Color();

    /**
     * The copy constructor of this masking attribute.
     */
    public ColorMaskAttribute(ColorMaskAttribute cs) {
        // Delegates to the main constructor, which copies the source colors by value rather than
        // sharing the source's Color objects.
        this(cs.firstColor, cs.secondColor, cs.thirdColor, cs.fourthColor);
    }

    /**
     * Allocates a new instance of the ColorMaskAttribute class, copying the given colors.
     */
    public ColorMaskAttribute(Color firstColor, Color secondColor, Color thirdColor, Color fourthColor) {
        super(typeId);

        this.firstColor.set(firstColor);
        this.secondColor.set(secondColor);
        this.thirdColor.set(thirdColor);
        this.fourthColor.set(fourthColor);
    }

    /**
     * Orders by type, then by each color's int bits in turn.
     */
    @Override
    public int compareTo(Attribute other) {
        if (type != other.type)
            return (int) (type - other.type);

        // The cast is only reached once the types match, since only this class registers the
        // colorMask type id.
        ColorMaskAttribute o = (ColorMaskAttribute) other;

        // The fourth color's bits are not cached here because they are read only once, in the
        // final return.
        int firstIntBits = firstColor.toIntBits(), secondIntBits = secondColor.toIntBits(), thirdIntBits = thirdColor.toIntBits();

        if (firstIntBits != o.firstColor.toIntBits())
            return firstIntBits - o.firstColor.toIntBits();

        if (secondIntBits != o.secondColor.toIntBits())
            return secondIntBits - o.secondColor.toIntBits();

        if (thirdIntBits != o.thirdColor.toIntBits())
            return thirdIntBits - o.thirdColor.toIntBits();

        // The fourth color is reached only when the first three are equal, so it breaks the last
        // tie.
        return fourthColor.toIntBits() - o.fourthColor.toIntBits();
    }

    /**
     * @see Attribute#copy()
     */
    @Override
    public Attribute copy() {
        return new ColorMaskAttribute(this);
    }

    /**
     * @see Attribute#hashCode()
     */
    @Override
    public int hashCode() {
        // The hash starts from the base attribute hash and folds in each color's packed bits in a
        // fixed order.
        int hash = super.hashCode();

        hash = hash * 953 + firstColor.toIntBits();
        hash = hash * 953 + secondColor.toIntBits();
        hash = hash * 953 + thirdColor.toIntBits();
        hash = hash * 953 + fourthColor.toIntBits();

        return hash;
    }
}
