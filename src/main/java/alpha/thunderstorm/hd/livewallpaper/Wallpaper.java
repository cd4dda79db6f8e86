/*
 * Declares no members; all wallpaper behaviour comes from MyWallpaperService.
 */
package alpha.thunderstorm.hd.livewallpaper;

import alpha.thunderstorm.hd.livewallpaper.service.MyWallpaperService;

public class Wallpaper extends MyWallpaperService {

}
