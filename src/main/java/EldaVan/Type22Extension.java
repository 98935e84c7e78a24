package EldaVan;

/**
 * The AMQP detach performative (descriptor code 22).
 */
class Type22Extension extends FrameExtension
{
}
