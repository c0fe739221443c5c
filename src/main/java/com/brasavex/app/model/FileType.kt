/*
 * Maps each file category to a display label and an icon name.
 */
package com.brasavex.app.model

/** 文件类型及其显示标签与图标名。 */
enum class FileType(val label: String, val icon: String) {
    Image("图片", "ftype_image"),
    Ppt("PPT 演示文稿", "ftype_ppt"),
    Excel("Excel 表格", "ftype_excel"),
    Word("Word 文档", "ftype_word"),
    Pdf("PDF 文档", "ftype_pdf"),
    Md("Markdown", "ftype_md"),
    Txt("文本", "ftype_txt"),
    Code("代码", "ftype_code"),
    Zip("压缩包", "ftype_zip"),
    Audio("音频", "ftype_audio"),
    Video("视频", "ftype_video"),
    Other("文件", "ftype_other");

    /**
     * True only for Image; every other category, including Other, is false.
     */
    val isImage: Boolean get() = this == Image
}
