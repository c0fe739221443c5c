package com.brasavex.app.ui

enum class PreviewKind { Markdown, Text, Image, Pdf, Docx, Xlsx, Pptx, Unsupported }
