package EldaVan;

/**
 * The AMQP sasl-outcome performative (descriptor code 68).
 */
class Type68Extension extends FrameExtension
{
}
