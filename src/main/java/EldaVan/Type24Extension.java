package EldaVan;

/**
 * The AMQP close performative (descriptor code 24).
 */
class Type24Extension extends FrameExtension
{
}
