package EldaVan;

/**
 * The AMQP attach performative (descriptor code 18).
 */
class Type18Extension extends FrameExtension
{
}
