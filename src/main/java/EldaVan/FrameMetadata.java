package EldaVan;

/**
 * The metadata a frame carries.
 */
class FrameMetadata
{
}
