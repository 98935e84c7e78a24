package EldaVan;

/**
 * Holds three Elements, all created up front so none starts null.
 */
class ElementTriple
{

    public ElementTriple()
    {
        first = new Element();
        second = new Element();
        third = new Element();
    }

    public Element first;
    public Element second;
    public Element third;
}
