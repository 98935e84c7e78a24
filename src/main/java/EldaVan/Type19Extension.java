package EldaVan;

/**
 * The AMQP flow performative (descriptor code 19).
 */
class Type19Extension extends FrameExtension
{
}
