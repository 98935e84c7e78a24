package EldaVan;

/**
 * The AMQP begin performative (descriptor code 17).
 */
class Type17Extension extends FrameExtension
{
}
