/*
 * A TypedPair fixed to type code 7, whose position can be set.
 */
package EldaVan;

public class KeyedPair extends TypedPair {

  public KeyedPair( Object object, Object value ) {
    super( object, value, 7 );
  }

  public void setIndex(int index){
    setPosition( index );
  }
}
