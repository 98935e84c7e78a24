package EldaVan;

/**
 * The AMQP disposition performative (descriptor code 21).
 */
class Type21Extension extends FrameExtension
{
}
