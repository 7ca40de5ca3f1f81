/*
 * Drives one reading window: it opens a translation, tracks the current book index and chapter,
 * and renders chapters into a BookLayout as verse or paragraph sectors. Navigation calls change
 * currentChapter. A Balancer thread keeps up to two preloaded ChapterPages on each side of
 * thisPage, shifting pages between lastPages and nextPages and requesting missing chapters through
 * Preloader tasks. A CurrentPageDetector thread waits until thisPage matches currentChapter, then
 * posts rendering to mHandler, which ends in ControllerFeedback.onViewReady. openBook must succeed
 * first, because it creates the BookManager that loadChapter uses.
 */
package com.fennoria.BibleReader.eBible;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;

import com.fennoria.BibleReader.Common.DataType.ChapterBundle;
import com.fennoria.BibleReader.Common.DataType.ParagraphBundle;
import com.fennoria.BibleReader.Common.DataType.VerseBundle;
import com.fennoria.BibleReader.Common.Tools.Cat;
import com.fennoria.BibleReader.DataEngine.Book.BibleBook;
import com.fennoria.BibleReader.DataEngine.Book.BookManager;
import com.fennoria.BibleReader.DataEngine.Book.NotesManager;
import com.fennoria.BibleReader.System.Sys;
import com.fennoria.BibleReader.eBible.Display.BookLayout;
import com.fennoria.BibleReader.eBible.Display.CompositeBookSector;
import com.fennoria.BibleReader.eBible.Display.DummyBookSector;
import com.fennoria.BibleReader.eBible.Display.SimpleBookSector;
import com.fennoria.BibleReader.eBible.Server.ActionServer;
import com.fennoria.BibleReader.eBible.Server.SyncServer.SyncType;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * <p>The controller for a window contains main activities of a window.</p>
 * <p>Load chapter, deal with layout and provide view-manipulation</p>
 *
 */
public class BibleController {
	
	// logcat
	private static final String LOGTAG = "BibleController";
	// window index
	private int window;
	// bible
	private BibleBook bible;
	
	// configured by object launcher
	private Context context;
	private BookLayout layout;
	private ActionServer action;
	private float density;
	private Typeface typeface;
	
	// library reference
	private ControllerFeedback feedback;
	
	/**
	 * Called after each render with the window index and the current book name and chapter.
	 */
	public interface ControllerFeedback {
		public void onViewReady(int window, String book, int chapter);
	}
		
	/**
	 * The bible is created but not opened; density and typeface are read from Sys once, here.
	 */
	public BibleController(int window, Context context, BookLayout layout, ActionServer action, ControllerFeedback feedback) {
		this.window = window;
		this.context = context;
		this.layout = layout;
		this.action = action;
		this.density = Sys.instance.density();
		this.typeface = Sys.instance.typeface();
		this.feedback = feedback;
		
		this.bible = new BibleBook(context);
	}
	
	/**
	 * Set the type of paragraph and layout view.
	 * @param view
	 */
	public void setViewType(SyncType view) {
		// Pages built afterwards use this mode; pages already buffered keep the bundle list they
		// were built with.
		this.syncType = view;
	}
	
	public BibleBook getBible() {
		return bible;
	}
	
	/**
	 * Opens the specified translation of bible, and read the configurations automatically.
	 * @param translation
	 * @return opened
	 */
	public boolean openBook(String translation) {
		if(!bible.open(translation)) return false;
		bm = new BookManager(bible); /* BookManager 負責提取內容 */
		return true;
	}
	
	/**
	 * Close the bible and clean the resources.
	 */
	public void closeBook() {
		// With a Balancer present, closing waits on a helper thread until the balancer loop has
		// exited and no preload is running, so the book is not closed under a load.
		if(balance != null) {
			balance.end();
			new Thread(){ public void run(){
				while(!balance.isReady || isPreloading)
					try { Thread.sleep(10); } catch (InterruptedException e) { e.printStackTrace(); }				
				balance = null;
				bible.close();
			}}.start();
		}else { bible.close(); }
		if(detector != null && detector.isAlive()) detector.interrupt();
	}
	
	// chapter
	private int currentChapter = 0;
	
	// view mode: verse view, paragraph view
	private SyncType syncType = SyncType.VERSE_VIEW;
	
	// book
	private BookManager bm; // 聖經資料提取管理
	private NotesManager nm; // 筆記資料提取管理
	private int bookNameIndex = 0; // 目前的經卷
	/**
	 * Same offset rule as seekBook, returning the name or null.
	 */
	public String seekBookName(int seek) {
		int bookIndex = seekBook(seek);
		return (bookIndex >= 0) ? bible.bookName[bookIndex] : null;
	}
	/**
	 * Offset is relative to the current book; with bookNameIndex 3, seek -1 gives 2, and a result
	 * outside bookName gives -1.
	 */
	public int seekBook(int seek) {
		seek += bookNameIndex;
		return (seek >= 0 && seek < bible.bookName.length) ? seek : -1;
	}
	/**
	 * Scans from the end, so the highest index with that name wins; -1 when absent.
	 */
	public int seekBook(String book) {
		for(int i = bible.bookName.length - 1; i >= 0; i--)
			if(bible.bookName[i].equals(book)) return i;
		return -1;
	}
	/**
	 * Returns 0 when no translation is open, there is no layout, or the book is unknown; chapter 0
	 * returns currentChapter without loading. Loading is asynchronous, so the view arrives later
	 * through feedback.
	 */
	public int gotoChapter(String book, int chapter) {
		if(bible.translation == null) return 0;
		if(layout == null) return 0;
		layout.reset();
		
		int index = bookNameIndex;
		if(chapter == 0) return currentChapter;
		if(!book.equals(bible.bookName[bookNameIndex])) {
			index = seekBook(book); // searching default book
			if(index < 0) return 0;
		}		
		// With bookEnd 50, chapter 60 becomes 50, chapter -1 becomes 50 and chapter -60 becomes 1.
		if(chapter > bible.bookEnd[index]) chapter = bible.bookEnd[index];
		// a negative chapter counts back from the end of the book
		if(chapter < 0) chapter = bible.bookEnd[index] + chapter + 1 < 1 ? 1 : bible.bookEnd[index] + chapter + 1;
		
		requestPage(index, chapter);
		
		return chapter;
	}
	public int gotoChapter(int chapter) {
		return gotoChapter(bible.bookName[bookNameIndex], chapter);
	}
	// reload method
	public void reloadChapter(SyncType type) {
		reloadChapter(type, false);
	}
	/**
	 * A full reload runs when nothing is loaded, the mode changed or it is forced; otherwise the
	 * buffered thisPage is drawn again.
	 */
	public void reloadChapter(SyncType type, boolean forceToBeginning) {
		if(layout == null) return;
		layout.reset();
		if(thisPage == null || syncType != type || forceToBeginning)
			{ syncType = type; gotoChapter(currentChapter); } else // reload current page
				onRequestReady(thisPage);
	}	
	// page move method
	public int nextChapter() {
		if(layout == null) return currentChapter;
		layout.reset();
		
		// Past the book's last chapter it moves to chapter 1 of the next book; in the last book it
		// redraws the current page and returns currentChapter.
		int currentPos = currentChapter + 1;
		if(currentPos > bible.bookEnd[bookNameIndex]) { // 自動跳下一書開頭
			if(seekBook(1) >= 0)
				return gotoChapter(bible.bookName[++bookNameIndex], 1);
			else {
				//TODO 跳下一書的下一章，防呆
				onRequestReady(thisPage);
				return currentChapter; // in-effect
			}
		}
		else requestNext();
		return currentPos;
	}	
	// detect function
	public boolean isCurrentBookChapter(String book, int ch) { // 準備載入章節的操作請求是否有效
		return (currentChapter == ch && book.equals(bible.bookName[bookNameIndex]));
	}	
	public int lastChapter() {
		if(layout == null) return currentChapter;
		layout.reset();
		
		int currentPos = currentChapter - 1;
		if(currentPos < 1) { // 自動跳上一書結尾
			if(seekBook(-1) >= 0)
				return gotoChapter(bible.bookName[--bookNameIndex], -1);
			else {
				//TODO 跳上一書的上一章，防呆
				onRequestReady(thisPage);
				return currentChapter; // in-effect
			}
		}
		else requestLast();
		return currentPos;
	}	
	/**
	 * Draws from the page's own bundles, choosing the list by the current mode.
	 */
	private void onRequestReady(ChapterPage page) {
		if(syncType == SyncType.VERSE_VIEW)
			onShowBookInVerseView(page.book, page.chapter, page.vBundles);
		else
			onShowBookInParagraphView(page.book, page.chapter, page.pBundles);
		feedback.onViewReady(window, bible.bookName[bookNameIndex], currentChapter);
	}

	private void onShowBookInVerseView(String book, int chapter, ArrayList<VerseBundle> vBundles) {
		SimpleBookSector tBookSec = null;
		// One sector per VerseBundle; a bundle spanning several verses also gets one dummy sector
		// per extra verse, so verse 3 to 5 adds two.
		for(VerseBundle vb : vBundles) {
			// 每節經文
			tBookSec = new SimpleBookSector(context, typeface, action, vb.rightAlignment);
			
			tBookSec.setContent(vb);
			tBookSec.markActions(true);
			layout.addSector(tBookSec);
			
			// 接合虛擬經節
			if(vb.verse != vb.verseto)
				for(int dmv = vb.verse; dmv < vb.verseto; dmv++) {
					DummyBookSector dummyBookSec = new DummyBookSector();
					dummyBookSec.setDummyMaster(tBookSec);
					layout.addSector(dummyBookSec);
				}
		}
		if(tBookSec != null) tBookSec.setTerminater();
	}
	
	private void onShowBookInParagraphView(String book, int chapter, ArrayList<ParagraphBundle> pBundles) {
		CompositeBookSector csec = null;
		for(ParagraphBundle pb : pBundles) {
			csec = new CompositeBookSector(context, typeface, action); // add one BookView
			csec.setContent(pb);
			csec.markActions(true);
			layout.addSector(csec);
			
			// Collects each paragraph's verse offsets into the layout.
			csec.addOffsetsTo(layout.verseOffsets);
		}
		if(csec != null) csec.setTerminater();
	}
	
	public boolean isOutOfBoundary(int offset) {
		return isOutOfBoundary(currentChapter, offset);
	}
	/**
	 * With chapter 49, offset 2 and a 50-chapter book, 51 is past the end, so this returns true.
	 */
	public boolean isOutOfBoundary(int chapter, int offset) {
		return ((chapter + offset) < 1 || (chapter + offset) > bible.bookEnd[bookNameIndex]);
	}
	
	/********************************************************
	 * The preload queue finite state machine
	 * 
	 ********************************************************/
	
	
	// Index 0 of lastPages, index 0 of nextPages is the closest
	LinkedList<ChapterPage> lastPages = new LinkedList<ChapterPage>(),
			nextPages = new LinkedList<ChapterPage>();
	ChapterPage thisPage = null;
	
	// Define preload flow
	boolean isPreloading = false;
	Balancer balance = null;
	CurrentPageDetector detector = null;
	
	/**
	 * The old balancer is ended and a background thread waits for it to exit and for any preload
	 * to end, so it never acts on the new position.
	 */
	private void requestPage(final int index, final int chapter) {
		if(balance != null) balance.end();
		new Thread(){ public synchronized void run() { 
			while(!(balance == null || balance.isReady) || isPreloading)
				try { Thread.sleep(10); } catch (InterruptedException e) { e.printStackTrace(); }
			postRequestPage(index, chapter);
		}}.start();
	}
	/**
	 * Resets the buffers, then starts a fresh Balancer and detector; the interrupt wakes the
	 * balancer so it requests the page without waiting.
	 */
	private synchronized void postRequestPage(int index, int chapter) {
		bookNameIndex = index;
		currentChapter = chapter;
		
		if(thisPage != null) // in case the chapterPage is still loading
			synchronized(thisPage) { thisPage = null; }
		
		// clean queue
		nextPages.clear();
		lastPages.clear();
		
		balance = new Balancer();
		balance.start();
		
		if(detector != null && detector.isAlive())
			detector.interrupt(); // detect current page
		detector = new CurrentPageDetector();
		detector.start();
		
		balance.interrupt();
	}
	/**
	 * Only moves currentChapter; the Balancer shifts buffered pages and the new detector draws
	 * once thisPage catches up.
	 */
	public synchronized void requestNext() { // chained
		if(isOutOfBoundary(1)) return;		
		currentChapter++;
		if(detector != null && detector.isAlive())
			detector.interrupt(); // detect current page
		detector = new CurrentPageDetector();
		detector.start();
		if(balance != null) balance.interrupt();
	}	
	public synchronized void requestLast() { // chained
		if(isOutOfBoundary(-1)) return;
		currentChapter--;
		
		if(detector != null && detector.isAlive())
			detector.interrupt(); // detect current page
		detector = new CurrentPageDetector();
		detector.start();
		if(balance != null) balance.interrupt();
	}
	
	/**
	 * Each side of thisPage keeps at most this many pages.
	 */
	final int SINGLE_SIDE_BUFSIZE = 2;
	private Handler mHandler = new Handler();
	/**
	 * Loops about once a second, or sooner when interrupted, under the controller lock; end()
	 * stops it and isReady turns true only after the loop exits.
	 */
	public class Balancer extends Thread {
		
		public boolean isRunning = true;
		public boolean isReady = true;
		
		public void end() { isRunning = false; interrupt(); }
		
		public void run() {
			isReady = false;
			while(isRunning) {
				synchronized(BibleController.this) {
					if(thisPage != null) {
						// --------------------------> Pop a page out of buffer, cast on thisPage
						synchronized(thisPage) {
							// With thisPage 5, currentChapter 6 and nextPages [6, 7], page 5 moves
							// to lastPages and page 6 becomes thisPage. If the nearest next page
							// is past currentChapter, thisPage becomes null and is loaded afresh.
							if(currentChapter > thisPage.chapter && !nextPages.isEmpty()) {
								lastPages.addFirst(thisPage);
								if(nextPages.getFirst().chapter > currentChapter)
									thisPage = null;
								else thisPage = nextPages.removeFirst();
							}
							// Mirror of the forward shift for moving back through lastPages.
							if(thisPage != null && currentChapter < thisPage.chapter && !lastPages.isEmpty()) {
								nextPages.addFirst(thisPage);
								if(lastPages.getFirst().chapter < currentChapter)
									thisPage = null;
								else thisPage = lastPages.removeFirst();
							}
						}
					}					
					if(!isPreloading) {
						if(thisPage == null) { // ------------------> send request for THIS PAGE
							Cat.v("Preloadtest", "request this page");
							executePreloader(bible.bookName[bookNameIndex], String.valueOf(currentChapter), String.valueOf(currentChapter), Preloader.JUST_THIS);
						}else synchronized(thisPage) {
							int lastPageBufferSize = lastPages.size();
							int nextPageBufferSize = nextPages.size();
							// ------------------------> removing dated pages
							if(lastPageBufferSize > SINGLE_SIDE_BUFSIZE) // 前章過多
								for(int i = 0; i < lastPageBufferSize - SINGLE_SIDE_BUFSIZE; i++) // remove dated pages
									lastPages.removeLast().clear();
							if(nextPageBufferSize > SINGLE_SIDE_BUFSIZE) // 後章過多
								for(int i = 0; i < nextPageBufferSize - SINGLE_SIDE_BUFSIZE; i++) // remove dated pages
									nextPages.removeLast().clear();
							// ------------------------> request new pages
							if(nextPageBufferSize < SINGLE_SIDE_BUFSIZE
									&& !isOutOfBoundary(thisPage.chapter, (nextPageBufferSize + 1))) {
								Cat.v("Preloadtest", window + ": request last pages chapter:" + (thisPage.chapter + nextPageBufferSize + 1));
								executePreloader(bible.bookName[bookNameIndex], // TODO, optimized the number of load
										String.valueOf((thisPage.chapter + nextPageBufferSize + 1)),
										String.valueOf((thisPage.chapter) + SINGLE_SIDE_BUFSIZE), Preloader.NEXT_MORE);
							}
							else if(lastPageBufferSize < SINGLE_SIDE_BUFSIZE
									&& !isOutOfBoundary(thisPage.chapter, (- lastPageBufferSize - 1))) {
								Cat.v("Preloadtest", window + ": request last pages chapter:" + (thisPage.chapter - lastPageBufferSize - 1));
								executePreloader(bible.bookName[bookNameIndex],
										String.valueOf((thisPage.chapter - SINGLE_SIDE_BUFSIZE)),
										String.valueOf((thisPage.chapter - lastPageBufferSize - 1)), Preloader.LAST_MORE);
							}
						}
						
					} // isPreloading
									
				} // thin synchronized
				
				// An interrupt from navigation cuts this sleep short so the buffer reacts at once.
				try { Thread.sleep(1000); } catch (InterruptedException e) { }
			} // end isRunning
			isReady = true;
		} // run()
	} // Balancer
	
	/**
	 * The flag is set on the calling thread before posting, so the next balancer pass cannot start
	 * a second load.
	 */
	private void executePreloader(final String book, final String ch, final String chto, final String mode) {
		isPreloading = true;
		Cat.v("Preloadtest", "Preload start");
		mHandler.post(new Runnable() { public void run() {
			new Preloader().executeTask(book, ch, chto, mode);
		}});
	}
	
	public class Preloader extends AsyncTask<String, Boolean, Boolean> {
		
		static final String LAST_MORE = "last pages";
		static final String NEXT_MORE = "next pages";
		static final String JUST_THIS = "this page";
		
		/**
		 * From Honeycomb on, execute() runs tasks one after another, so the thread pool lets loads
		 * run in parallel.
		 */
		public AsyncTask<String, Boolean, Boolean> executeTask(String... params) { // book, ch, chto, LAST/NEXT/THIS
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				return super.execute(params);
			else return super.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			String book = params[0];
			int chapter = Integer.valueOf(params[1]);
			int chapterto = Integer.valueOf(params[2]);
			
			// A range from 0 to 1 becomes 1 to 1; a range from -1 to 0 loads nothing.
			if(chapter < 1 && chapterto < 1) return false;
			if(chapter < 1) chapter = 1;
			if(chapterto < chapter) chapterto = chapter; // adjust chapterTo if it's wrong
			
			ChapterBundle[] cbs = loadChapter(book, chapter, chapterto);
			if(cbs == null) return false;
			
			ChapterPage[] cps = new ChapterPage[cbs.length];
			for(int i = 0; i < cbs.length; i++) {
				ChapterPage cp = new ChapterPage();
				// Pages are numbered in sequence from the first requested chapter.
				cp.book = book; cp.chapter = chapter + i;
				if(syncType == SyncType.PARAGRAPH_VIEW) cp.pBundles = createParagraphBundlePack(cbs[i]);
				else cp.vBundles = createVerseBundlePack(cbs[i]);
				cps[i] = cp; cbs[i] = null; // cbs could be garbage collected
			}
			
			// Takes the same lock as the Balancer, so buffers never change during one of its
			// passes.
			synchronized(BibleController.this) {
				if(params[3].equals(NEXT_MORE)) {
					for(int i = 0; i < cps.length; i++) {
						Cat.v("Preloadtest", "add next with page ch." + cps[i].chapter);
						nextPages.add(cps[i]);
					}
				}else if(params[3].equals(LAST_MORE)) {
					// Reverse order keeps the highest chapter nearest; loading 8 to 9 appends 9,
					// then 8.
					for(int i = cps.length - 1; i >= 0; i--) {
						Cat.v("Preloadtest", "add last with page ch." + cps[i].chapter);
						lastPages.add(cps[i]);
					}
				}else if(params[3].equals(JUST_THIS))
					thisPage = cps[0];
			}
			
			if(params[3].equals(JUST_THIS)) return true;
			return false;
		}
				
		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the thread that started the task and lets the Balancer issue its next load.
			isPreloading = false;
		}		
	}
	
	/**
	 * Polls every 100 ms; an interrupt from newer navigation ends it without drawing.
	 */
	public class CurrentPageDetector extends Thread {
		public void run() {
			ChapterPage pageOnThread = null;
			try {
				while(true) {
					// pageOnThread comes from the previous poll, so at least one sleep passes
					// before drawing.
					if(pageOnThread != null && pageOnThread.chapter == currentChapter) {
						final ChapterPage desiredPage = thisPage;
						mHandler.post(new Runnable() { public void run() {
							onRequestReady(desiredPage);
						}});
						break;
					}
					pageOnThread = thisPage;
					Thread.sleep(100);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}	
	}
	
	/**
	 * Holds one chapter's bundles; only the list for the mode used at build time is filled.
	 */
	protected class ChapterPage {
		public String book;
		public int chapter;
		public ArrayList<VerseBundle> vBundles;
		public ArrayList<ParagraphBundle> pBundles;
		public void clear() {
			if(vBundles != null) vBundles.clear();
			if(pBundles != null) pBundles.clear();
			System.gc();
		}
	}
	
	
	/********************************************************
	 * The remained methods for loading data
	 * 
	 ********************************************************/
	
	public ChapterBundle[] loadChapter(String book, int chapter, int chapterto) {
		Cat.v(LOGTAG, "loadChapter request for " + book + "." + chapter + (chapterto == chapter ? "" : "~" + chapterto) + " for window" + window);
		ChapterBundle[] bs = bm.load(book, chapter, chapterto);
		// On failure a dummy array carrying a no-verse message is returned, so callers still get
		// pages.
		if(bs == null) {
			Cat.e(LOGTAG, "Again, load chapter not successful.");
			return new ChapterBundle(bible.translation, book, chapter)
					.getDummyArray(chapterto, Sys.instance.str(R.string.eb_no_verse_loaded));
		} else {
			// -----------------------------------> 載入該經文所有經節的筆記/註釋資料
			if(nm == null) { // 還沒有筆記管理
				nm = bm.getNotesManager(book);
				action.addNotesManager(nm);
			}
			else if(!nm.currentBook.equals(book)) { // 筆記管理經卷與正在讀取的經卷與否不同
				action.removeNotesManager(nm);
				nm = bm.getNotesManager(book);
				action.addNotesManager(nm);
			}
		}
		return bs;
	}
	
	
	/**
	 * Translates the ChapterBundles (one of them could have multiple chapters)
	 * which is queried by loadChapter(), into individual VerseBundles.
	 * @see VerseBundle
	 * @param src ChapterBundle that is queried in range.
	 * @return VerseBundles The verses in a list.
	 */
	public ArrayList<VerseBundle> createVerseBundlePack(ChapterBundle src) {
		// Adds placeholder bundles for skipped verse numbers so the numbering stays continuous;
		// raw verses 1, 2-3 and 5 give 1, 2-3, a placeholder 4 and 5.
		ArrayList<VerseBundle> bundles = new ArrayList<VerseBundle>();
		int totalt = src.size();
		// 建立 VerseBundle 內容資料備用鍵值 (識別用)
		String keyfm = src.translation + "." + src.book + "." + src.chapter;
		int lastRawVerseTo = 1;
		for(int i = 0; i < totalt; i++) {
			ChapterBundle.VerseRawData rvd = src.get(i);
			// 增加虛擬經節，以讓缺經節轉換成經節累加時不會對不上號碼
			for(int dmv = lastRawVerseTo; dmv < rvd.verse; dmv++) {
				VerseBundle vb = new VerseBundle(keyfm, dmv);
				bundles.add(vb);
			}
			// 建立經節
			VerseBundle vb = new VerseBundle(keyfm, rvd.verse, rvd.verseto, rvd.content, 
					rvd.title, src.rightAlignment);
			
			bundles.add(vb);
			lastRawVerseTo = rvd.verseto + 1;
		}
		return bundles;
	}

	/**
	 * Groups consecutive verses into one paragraph until a verse marks the end of a paragraph or
	 * the chapter ends; an empty chapter gives an empty list.
	 */
	public ArrayList<ParagraphBundle> createParagraphBundlePack(ChapterBundle src) {
		ArrayList<ParagraphBundle> bundles = new ArrayList<ParagraphBundle>(); // return object
		int total = src.size();
		// 建立 VerseBundle 內容資料備用鍵值 (識別用)
		String keyfm = src.translation + "." + src.book + "." + src.chapter;
		ParagraphBundle pb = new ParagraphBundle(keyfm);
		pb.rightAlignment = src.rightAlignment;
		for(int i = 0; i < total; i++) {
			ChapterBundle.VerseRawData rvd = src.get(i);
			pb.add(rvd.verse, rvd.verseto, rvd.content, rvd.title); // EOP 可提示切換段落				
			if(rvd.EOP || i == total - 1)
			{  bundles.add(pb); pb = new ParagraphBundle(keyfm); pb.rightAlignment = src.rightAlignment; }
		}
		return bundles;
	}
	
}
