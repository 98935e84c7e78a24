package EldaVan;

/**
 * The AMQP sasl-mechanisms performative (descriptor code 64).
 */
class Type64Extension extends FrameExtension
{
}
