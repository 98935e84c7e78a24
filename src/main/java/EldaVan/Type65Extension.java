package EldaVan;

/**
 * The AMQP sasl-init performative (descriptor code 65).
 */
class Type65Extension extends FrameExtension
{
}
