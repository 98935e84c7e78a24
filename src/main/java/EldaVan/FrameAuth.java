package EldaVan;

/**
 * The authentication data a frame carries.
 */
class FrameAuth
{
}
