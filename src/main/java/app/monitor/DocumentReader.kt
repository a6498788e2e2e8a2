/*
 * Turns an attachment file into preview data, choosing the path by extension. Docx and xlsx files
 * are opened as zip archives, and parse pulls the XML parts they need, returning null when a part
 * is missing. Every other extension is decoded as UTF-8 text, the default of Kotlin's
 * bufferedReader, and cut at 10,000 characters. readXlsx joins three parts: the workbook's sheet
 * list, its relationships that name each sheet part, and the shared strings. Cells are placed by
 * their reference through columnIndex, and the text of every element is taken through
 * CallStepHandler's handlers.
 */
package app.monitor

import java.io.File
import java.util.zip.ZipFile
import javax.xml.parsers.DocumentBuilderFactory

import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.NodeList

/**
 * Reads a previewable attachment into PreviewContent: plain text and CSV as one block of text,
 * Word documents (docx) as paragraphs, Excel workbooks (xlsx) as sheets of cell strings. Docx and
 * xlsx files are zip archives of XML parts, read here with java.util.zip and the DOM parser.
 */
object DocumentReader {
    /**
     * Elements are matched by namespace URI, not by prefix, so any prefix the writing program
     * picked still matches.
     */
    private const val WORD_NS = "http://schemas.openxmlformats.org/wordprocessingml/2006/main"
    private const val SHEET_NS = "http://schemas.openxmlformats.org/spreadsheetml/2006/main"
    private const val REL_NS = "http://schemas.openxmlformats.org/officeDocument/2006/relationships"

    /** Plain text and CSV are previewed up to this many characters. */
    private const val MAX_TEXT_CHARS = 10_000

    /** Extensions that can be previewed, lower case and without the dot. */
    val supportedExtensions: Set<String> = setOf("txt", "csv", "docx", "xlsx")

    /** Returns null when a docx or xlsx lacks its main part; a file that is no zip throws. */
    fun read(file: File, ext: String): PreviewContent? = when (ext) {
        "docx" -> ZipFile(file).use { readDocx(it) }
        "xlsx" -> ZipFile(file).use { readXlsx(it) }
        // Only the start of a long text file is read, so a large file never fills the memory.
        else -> TextContent(listOf(file.bufferedReader().use { reader ->
            generateSequence { reader.read().takeIf { it >= 0 }?.toChar() }.take(MAX_TEXT_CHARS).joinToString("")
        }))
    }

    private fun parse(zip: ZipFile, name: String): Document? {
        // A missing part gives null instead of an exception.
        val entry = zip.getEntry(name) ?: return null
        // Namespace awareness is what makes getElementsByTagNameNS and localName work below;
        // without it both would find nothing.
        val factory = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
        return zip.getInputStream(entry).use { factory.newDocumentBuilder().parse(it) }
    }

    /**
     * Every node is cast to Element, which holds because tag-name lookups return elements only.
     */
    private fun NodeList.elements(): List<Element> = (0 until length).map { item(it) as Element }

    private fun Element.ancestor(localName: String): Element? {
        var node = parentNode
        // The walk starts at the parent, so the element itself never matches, and reaching the
        // document root gives null. Only the local name is compared, whatever the namespace.
        while (node != null && !(node is Element && node.localName == localName)) node = node.parentNode
        return node as Element?
    }

    // Each paragraph (w:p) is the text of its own runs (w:t); a text box's paragraphs sit inside
    // another paragraph and are listed on their own. Blank paragraphs are left out.
    private fun readDocx(zip: ZipFile): PreviewContent? {
        val doc = parse(zip, "word/document.xml") ?: return null
        // The lookup returns every descendant paragraph in document order, nested ones included.
        val paragraphs = doc.getElementsByTagNameNS(WORD_NS, "p").elements()
            // Text boxes come twice, the second time as a fallback copy for older readers.
            .filter { it.ancestor("Fallback") == null }
            .map { p ->
                p.getElementsByTagNameNS(WORD_NS, "t").elements().filter { it.ancestor("p") === p }
                    .joinToString("") { CallStepHandler.elementTextHandler.invoke(it) as String }
            }
            .filter { it.isNotBlank() }
        // The list is empty when every paragraph is blank; null comes only from a missing document
        // part.
        return TextContent(paragraphs)
    }

    // The sheets in workbook order. The workbook names each sheet's part through a relationship id,
    // and string cells hold an index into the shared strings (si).
    private fun readXlsx(zip: ZipFile): PreviewContent? {
        val workbook = parse(zip, "xl/workbook.xml") ?: return null
        // A workbook without a shared-strings part gives an empty list, so its "s" cells come out
        // as "". Rich text splits one string into runs, whose t pieces are joined.
        val shared = parse(zip, "xl/sharedStrings.xml")?.getElementsByTagNameNS(SHEET_NS, "si")?.elements().orEmpty()
            .map { si -> si.getElementsByTagNameNS(SHEET_NS, "t").elements().joinToString("") { textOf(it) } }
        // The wildcard matches Relationship under any namespace, mapping each Id to a Target path.
        val targets = parse(zip, "xl/_rels/workbook.xml.rels")?.getElementsByTagNameNS("*", "Relationship")?.elements()
            .orEmpty().associate { it.getAttribute("Id") to it.getAttribute("Target") }
        val sheets = ArrayList<XlsxSheet>()
        for (sheet in workbook.getElementsByTagNameNS(SHEET_NS, "sheet").elements()) {
            // A sheet whose id has no relationship is skipped.
            val target = targets[sheet.getAttributeNS(REL_NS, "id")] ?: continue
            // A leading slash marks a path from the archive root, so "/xl/worksheets/sheet1.xml"
            // and "worksheets/sheet1.xml" both become "xl/worksheets/sheet1.xml".
            val part = if (target.startsWith("/")) target.removePrefix("/") else "xl/$target"
            val rows = ArrayList<List<String>>()
            // A missing sheet part gives a sheet with no rows. Rows that are absent from the file
            // are not filled in, so empty rows vanish.
            for (row in parse(zip, part)?.getElementsByTagNameNS(SHEET_NS, "row")?.elements().orEmpty()) {
                val cells = ArrayList<String>()
                for (cell in row.getElementsByTagNameNS(SHEET_NS, "c").elements()) {
                    // The reference ("C7") gives the column, so skipped empty cells keep their place.
                    val column = columnIndex(cell.getAttribute("r"))
                    // The row is padded with "" up to the column: a first cell at C7 gives 3 - 1 =
                    // 2 and adds two blanks. A cell without a reference gives -1, pads nothing and
                    // goes next.
                    while (cells.size < column) cells.add("")
                    cells.add(cellText(cell, shared))
                }
                // Rows keep their own lengths, and no trailing blanks are added.
                rows.add(cells)
            }
            sheets.add(XlsxSheet(sheet.getAttribute("name"), rows))
        }
        return SheetsContent(sheets)
    }

    // "A" is 0, "Z" 25, "AA" 26; a cell without a reference goes next in its row (-1).
    private fun columnIndex(ref: String): Int =
        ref.takeWhile { it.isLetter() }.fold(0) { acc, ch -> acc * 26 + (ch.uppercaseChar() - 'A' + 1) } - 1

    // The type (t) says where the text is: "s" an index into the shared strings, "inlineStr" the
    // cell's own is/t, any other (numbers, booleans, formula results) the value v as written.
    private fun cellText(cell: Element, shared: List<String>): String {
        // Only the first v is used, and a cell without one, such as an empty styled cell, gives
        // null here.
        val value = cell.getElementsByTagNameNS(SHEET_NS, "v").elements().firstOrNull()?.textContent
        // An "s" value that is not a number, or an index outside the shared list, gives "" instead
        // of throwing.
        return when (cell.getAttribute("t")) {
            "s" -> value?.toIntOrNull()?.let { shared.getOrNull(it) } ?: ""
            "inlineStr" -> cell.getElementsByTagNameNS(SHEET_NS, "t").elements().joinToString("") { textOf(it) }
            else -> value ?: ""
        }
    }

    /**
     * Shared and inline strings use defaultTextHandler, while readDocx uses elementTextHandler;
     * the result is cast to String.
     */
    private fun textOf(element: Element): String = CallStepHandler.defaultTextHandler.invoke(element) as String
}
