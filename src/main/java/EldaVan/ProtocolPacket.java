package EldaVan;

/**
 * Base of the packets of the wire protocols.
 */
abstract class ProtocolPacket
{
}
