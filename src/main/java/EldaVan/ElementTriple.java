/*
 * Holds three EdiElement values; the constructor creates each one, so none starts null.
 */
package EldaVan;

class ElementTriple
{

    public ElementTriple()
    {
        first = new EdiElement();
        second = new EdiElement();
        third = new EdiElement();
    }

    public EdiElement first;
    public EdiElement second;
    public EdiElement third;
}
