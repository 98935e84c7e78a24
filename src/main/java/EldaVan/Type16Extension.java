package EldaVan;

/**
 * The AMQP open performative (descriptor code 16).
 */
class Type16Extension extends FrameExtension
{
}
