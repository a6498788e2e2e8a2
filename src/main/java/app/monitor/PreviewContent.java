package app.monitor;

/**
 * What DocumentReader makes of a previewable attachment: TextContent (paragraphs) or SheetsContent
 * (one XlsxSheet per sheet).
 */
public abstract class PreviewContent {
}
