package EldaVan;

/**
 * The trailer a frame carries.
 */
class FrameTrailer
{
}
