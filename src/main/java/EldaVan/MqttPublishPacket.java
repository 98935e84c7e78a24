/*
 * Passes the raw bytes of a PUBLISH packet to MqttPacket unchanged.
 */
package EldaVan;

/**
 * A parsed MQTT PUBLISH packet.
 */
class MqttPublishPacket extends MqttPacket
{
	public MqttPublishPacket(byte[] data)
	{
		super(data);
	}
}
