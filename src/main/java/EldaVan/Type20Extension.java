package EldaVan;

/**
 * The AMQP transfer performative (descriptor code 20).
 */
class Type20Extension extends FrameExtension
{
}
