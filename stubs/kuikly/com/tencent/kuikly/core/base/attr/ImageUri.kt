// Stand-in for Tencent Kuikly (core base attr): ImageUri, the image address handed to Image src().
package com.tencent.kuikly.core.base.attr

class ImageUri private constructor(val url: String) {
    override fun toString(): String = url

    companion object {
        /** An image under the app's assets/common/ folder. */
        fun commonAssets(path: String): ImageUri = ImageUri("assets://common/$path")

        /** An image file on the device. */
        fun file(path: String): ImageUri = ImageUri(if (path.startsWith("file://")) path else "file://$path")
    }
}
