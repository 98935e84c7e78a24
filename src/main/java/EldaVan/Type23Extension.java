package EldaVan;

/**
 * The AMQP end performative (descriptor code 23).
 */
class Type23Extension extends FrameExtension
{
}
