/** Simple pair of images. */
public final class ImagePair
{
    Sprite first;
    Sprite second;
}
